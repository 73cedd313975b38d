/*
 * Checks and requests Android runtime permissions for an app and its activities. The FullCheck
 * methods first call isRuntimePermissionCheckNeeded, which requires both the device and the app's
 * target SDK to be at API 23 or above, and otherwise report everything as granted. The plain
 * granted checks always query the system and treat permissions the device does not define as
 * granted. getAllNotGrantedNonSystemPermissions narrows a PermissionsRequestTask to the ordinary
 * permissions still missing and uses a private SharedPreferences file to tell a first request from
 * a permanent denial. askPermissions shows the system dialog with the task's request code, and
 * findAndRemovePermissionRequestTask later matches a result back to its task by that code.
 */
package com.pelvera.android.utils;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class PermissionManager
{
    private PermissionManager() {}

    // NOTE: checking of dangerous permissions
    // does only make sense on Android version 6.0+,
    // and not on older Android versions.
    public static boolean isRuntimePermissionCheckNeeded(@NonNull Context appContext) {
        appContext = appContext.getApplicationContext();

        // Below API 23 manifest permissions are granted at install time, so there is nothing to
        // check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false;

        // NOTE: runtime checks are only needed when the targetSdkVersion is also >= Build.VERSION_CODES.M
        return (getTargetSdkVersion(appContext) >= Build.VERSION_CODES.M);
    }

    // Returns true if permission is granted or runtime checks are not needed
    public static boolean isPermissionGrantedFullCheck(@NonNull Context appContext,
                                                       @NonNull String sPermission)
    {
        appContext = appContext.getApplicationContext();

        if (!isRuntimePermissionCheckNeeded(appContext)) {
            return true;
        } else {
            return isPermissionGranted(appContext, sPermission);
        }
    }

    // Returns true if permissions are granted or runtime checks are not needed
    public static boolean arePermissionsGrantedFullCheck(@NonNull Context appContext,
                                                         @NonNull String... sPermissions)
    {
        if (!isRuntimePermissionCheckNeeded(appContext)) {
            return true;
        } else {
            return arePermissionsGranted(appContext, sPermissions);
        }
    }

    // Returns true if permissions are granted or runtime checks are not needed
    public static boolean arePermissionsGrantedFullCheck(@NonNull Context appContext,
                                                         @NonNull HashSet<String> permissions)
    {
        if (!isRuntimePermissionCheckNeeded(appContext)) {
            return true;
        } else {
            return arePermissionsGranted(appContext, permissions);
        }
    }

    /**
     * Returns the manifest targetSdkVersion, or 7 when the context or its application info cannot
     * be obtained; since 7 is below 23, that fallback makes isRuntimePermissionCheckNeeded return
     * false.
     */
    public static int getTargetSdkVersion(@NonNull Context appContext)
    {
        if (appContext != null) {
            // Get only the application context
            appContext = appContext.getApplicationContext();

            if (appContext != null) {
                ApplicationInfo appInfo = appContext.getApplicationInfo();

                if (appInfo != null) {
                    return appInfo.targetSdkVersion;
                } else {
                    // Return old default Android 2.1 targetSdkVersion value
                    Utils.DebugLog("XoneAndroidFramework",
                            "Error in Utils.getTargetSdkVersion(Context context), cannot obtain application info. Returning default targetSdkVersion 7 (Android 2.1).");

                    return 7;
                }
            } else {
                // Return old default Android 2.1 targetSdkVersion value
                Utils.DebugLog("XoneAndroidFramework",
                        "Error in Utils.getTargetSdkVersion(Context context), cannot obtain application context. Returning default targetSdkVersion 7 (Android 2.1).");

                return 7;
            }
        } else {
            // Return old default Android 2.1 targetSdkVersion value
            Utils.DebugLog("XoneAndroidFramework",
                    "Error in Utils.getTargetSdkVersion(Context context), null context parameter passed. Returning default targetSdkVersion 7 (Android 2.1).");
            return 7;
        }
    }

    // Returns true if permission is granted
    public static boolean isPermissionGranted(@NonNull Context appContext,
                                              @NonNull String sPermission)
    {
        appContext = appContext.getApplicationContext();

        PackageManager pm = appContext.getPackageManager();

        try {
            // Looking the name up first separates names the device does not define from real
            // denials, and an undefined name counts as granted, so a permission introduced in a
            // later Android version never blocks a device that lacks it.
            pm.getPermissionInfo(sPermission, 0);
            // Permission exists
        } catch(PackageManager.NameNotFoundException e) {
            // Permission does not exist
            Utils.DebugLog("XoneAndroidFramework", "Permission " +
                    sPermission + " not found on this device, ignoring it");
            return true;
        }

        // ContextCompat.checkSelfPermission reports any manifest permission as granted below API
        // 23, so a denial can only come from API 23 on.
        if (ContextCompat.checkSelfPermission(appContext,
                sPermission) != PackageManager.PERMISSION_GRANTED)
        {
            // On Android 6.0, CHANGE_NETWORK_STATE is treated as granted even when the check fails.
            if (sPermission.equals("android.permission.CHANGE_NETWORK_STATE") && Build.VERSION.RELEASE.equals("6.0")) {
                return true;
            }

            Utils.DebugLog("XoneAndroidFramework", "Permission not granted yet: " + sPermission);
            return false;
        }

        return true;
    }

    // Returns true if permissions are granted
    public static boolean arePermissionsGranted(@NonNull Context appContext,
                                                @NonNull String... sPermissions)
    {
        if (sPermissions == null) // Empty permissions list
            return true; // That is fine

        if (sPermissions.length <= 0) // Empty permissions list
            return true; // That is fine

        // The loop returns false at the first missing permission, so later entries are neither
        // checked nor logged.
        for (String sPermission: sPermissions) {
            if (!isPermissionGranted(appContext, sPermission))
                return false; // One permission missing!
        }

        // All permissions in list are granted
        return true;
    }

    // Returns true if permissions are granted
    public static boolean arePermissionsGranted(@NonNull Context appContext,
                                                @NonNull HashSet<String> permissions)
    {
        if (permissions == null) // Empty permissions list
            return true; // That is fine

        if (permissions.size() <= 0) // Empty permissions list
            return true; // That is fine

        // HashSet iteration order is unspecified, so which missing permission stops the loop can
        // vary.
        for (String sPermission: permissions) {
            if (!isPermissionGranted(appContext, sPermission))
                return false; // One permission missing!
        }

        // All permissions in list are granted
        return true;
    }

    public static List<String> getDeclaredPermissions(@NonNull Context appContext) {
        appContext = appContext.getApplicationContext();

        PackageManager pm = appContext.getPackageManager();

        PackageInfo pi;

        try {
            // GET_PERMISSIONS fills requestedPermissions with the uses-permission entries of the
            // app's own manifest.
            pi = pm.getPackageInfo(appContext.getPackageName(), PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }

        // Arrays.asList gives a fixed-size list backed by the array, so callers cannot add to it
        // or remove from it.
        return Arrays.asList(pi.requestedPermissions);
    }

    /**
     * Builds one PermissionStatus, in the task's order, for each requested permission that is not
     * granted and passes the filters; empty, granted, MDM, hidden, non-android.permission,
     * overlay, settings and unknown names are dropped.
     */
    @NonNull
    public static ArrayList<PermissionStatus> getAllNotGrantedNonSystemPermissions(@NonNull Activity activity,
                                                                                   @NonNull PermissionsRequestTask permissionsRequestTask)
    {
        // No permission checking below API 23, so return empty list
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return new ArrayList<>();
        }

        ArrayList<PermissionStatus> permissionStatuses = new ArrayList<PermissionStatus>();

        // A name listed twice yields two statuses, and the second one reads the first-time flag
        // that the first just wrote.
        String[] sPermissions = permissionsRequestTask.getRequestedPermissions();

        PackageManager pm = activity.getPackageManager();

        PermissionInfo pi;

        for (String sPermissionName: sPermissions) {
            if (TextUtils.isEmpty(sPermissionName)) continue;

            // If permission is granted, continue with next one
            if (isPermissionGranted(activity, sPermissionName)) continue;

            // Skip MDM permissions
            if (sPermissionName.startsWith("android.permission.sec.MDM_")) continue;

            // Filter hidden permissions
            if (sPermissionName.compareTo("android.permission.INTERACT_ACROSS_USERS") == 0) continue;
            if (sPermissionName.compareTo("android.permission.WRITE_OWNER_DATA") == 0) continue;
            if (sPermissionName.compareTo("android.permission.READ_OWNER_DATA") == 0) continue;

            // Only android.permission.* permissions are considered
            if (!sPermissionName.startsWith("android.permission.")) continue;

            // These two are granted through system settings screens rather than the runtime
            // dialog, so they are left out.
            if (sPermissionName.compareTo(Manifest.permission.SYSTEM_ALERT_WINDOW) == 0) continue;
            if (sPermissionName.compareTo(Manifest.permission.WRITE_SETTINGS) == 0) continue;

            try {
                // The comparison is against the whole protectionLevel value, so a level that
                // carries any other flag bits is not skipped here.
                pi = pm.getPermissionInfo(sPermissionName, 0);

                // Skip privileged signature permissions
                if (pi.protectionLevel == 18) {
                    continue;
                }
            } catch(PackageManager.NameNotFoundException e) {
                // Permission does not exist
                Utils.DebugLog("XoneAndroidFramework", "Permission " + sPermissionName + " not found on this device, ignoring it");

                continue;
            }

            boolean bUserHasDeniedPermissionPermanently = false;

            // shouldShowRequestPermissionRationale is false both before the first request and
            // after a permanent denial, so the stored flag separates the two: the first call marks
            // the permission as asked and reports no permanent denial, and later calls read a
            // false rationale as a permanent denial.
            if (isFirstTimeAskingPermission(activity, sPermissionName)) {
                // The flag is written while listing, before any dialog is shown, so a second call
                // for the same permission already counts it as asked.
                setIsNotFirstTimeAskingPermission(activity, sPermissionName);
                bUserHasDeniedPermissionPermanently = false;
            } else {
                bUserHasDeniedPermissionPermanently = (
                        !mustShowRequestPermissionRationale(activity, sPermissionName)
                );
            }

            PermissionStatus permissionStatus = new PermissionStatus();

            permissionStatus.setPermissionName(sPermissionName);
            permissionStatus.setUserHasDeniedPermissionPermanently(bUserHasDeniedPermissionPermanently);

            permissionStatuses.add(permissionStatus);
        }

        return permissionStatuses;
    }

    @TargetApi(9)
    private static void setIsNotFirstTimeAskingPermission(@NonNull Context appContext, @NonNull String sPermissionName)
    {
        appContext = appContext.getApplicationContext();

        // Flags live in the private "permissions" preferences file, keyed by permission name,
        // where a stored false means the permission was asked before.
        final SharedPreferences prefs = appContext.getSharedPreferences("permissions", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(sPermissionName, false);
        // apply writes to disk asynchronously, but the in-memory preferences already hold the new
        // value for the next read.
        editor.apply();
    }

    private static boolean isFirstTimeAskingPermission(@NonNull Context appContext, @NonNull String sPermissionName)
    {
        appContext = appContext.getApplicationContext();

        // A missing key reads as true, so a permission never recorded counts as a first request.
        return appContext.getSharedPreferences("permissions", Context.MODE_PRIVATE)
            .getBoolean(sPermissionName, true);
    }

    public static boolean mustShowRequestPermissionRationale(@NonNull Activity activity,
                                                             @NonNull String sPermission)
    {
        return (ActivityCompat.shouldShowRequestPermissionRationale(activity, sPermission));
    }

    /**
     * The outcome arrives through the activity's permission result callback with the task's
     * request code, which findAndRemovePermissionRequestTask uses to find the task again.
     */
    public static void askPermissions(@NonNull Activity activity,
                                      @NonNull PermissionsRequestTask permissionsRequestTask)
    {
        if (permissionsRequestTask == null) {
            throw new NullPointerException("Empty permissions request");
        }

        // All of the task's permissions are passed as given, including ones already granted or
        // dropped by getAllNotGrantedNonSystemPermissions.
        String[] sPermissions = permissionsRequestTask.getRequestedPermissions();

        // Android 6.0+ permission system enabled. Request permissions.
        ActivityCompat.requestPermissions(activity, sPermissions, permissionsRequestTask.getRequestCode());
    }

    @Nullable
    public static PermissionsRequestTask findAndRemovePermissionRequestTask(int nRequestCode,
                                                                            @NonNull ArrayList<PermissionsRequestTask> permissionsRequestTasks)
    {
        // A null list is treated like a list without a match.
        if (permissionsRequestTasks == null) {
            // No tasks at all, return null
            return null;
        }

        PermissionsRequestTask foundTask = null;

        // The loop does not stop at a match, so when several tasks share a code the last one is
        // returned and only that one is removed.
        for (PermissionsRequestTask checkingTask: permissionsRequestTasks) {
            if (checkingTask.getRequestCode() == nRequestCode) {
                foundTask = checkingTask;
            }
        }

        if (foundTask != null) {
            // Removing the task from the caller's list means a repeated result with the same code
            // finds nothing unless another task with that code remains.
            permissionsRequestTasks.remove(foundTask);
        }

        return foundTask;
    }

    /**
     * Maps a group keyword to its manifest permissions. The match is case-sensitive, and an empty
     * or unknown keyword throws IllegalArgumentException.
     */
    @TargetApi(23)
    public static ArrayList<String> resolvePermissionGroup(@NonNull String sPermissionGroup)
    {
        if (TextUtils.isEmpty(sPermissionGroup))
            throw new IllegalArgumentException("Empty permission group");

        ArrayList<String> sPermissions = new ArrayList<String>();
        switch (sPermissionGroup) {
            case "external-storage":
                sPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                sPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                break;
            case "calendar":
                sPermissions.add(Manifest.permission.READ_CALENDAR);
                sPermissions.add(Manifest.permission.WRITE_CALENDAR);
                break;
            case "contacts":
                sPermissions.add(Manifest.permission.READ_CONTACTS);
                sPermissions.add(Manifest.permission.WRITE_CONTACTS);
                break;
            case "camera":
                sPermissions.add(Manifest.permission.CAMERA);
                break;
            case "microphone":
                sPermissions.add(Manifest.permission.RECORD_AUDIO);
                break;
            case "sms":
                sPermissions.add(Manifest.permission.SEND_SMS);
                sPermissions.add(Manifest.permission.READ_SMS);
                sPermissions.add(Manifest.permission.RECEIVE_SMS);
                break;
            case "phone":
                sPermissions.add(Manifest.permission.READ_PHONE_STATE);
                sPermissions.add(Manifest.permission.CALL_PHONE);
                break;
            case "location":
                // "location" and "wifi" share this helper, so both groups ask for the same two
                // location permissions.
                addLocationPermissions(sPermissions);
                break;
            case "wifi":
                addLocationPermissions(sPermissions);
                break;
            default:
                throw new IllegalArgumentException("Unknown permission group " + sPermissionGroup);
        }

        return sPermissions;
    }

    private static void addLocationPermissions(@NonNull ArrayList<String> permissions) {
        permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
    }
}
