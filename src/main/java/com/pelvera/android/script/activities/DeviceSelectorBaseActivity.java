package com.pelvera.android.script.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.pelvera.android.bugreporter.SendBugReportListener;
import com.pelvera.android.script.runtimeobjects.R;
import com.pelvera.android.utils.PermissionStatus;
import com.pelvera.android.utils.PermissionsRequestTask;
import com.pelvera.android.utils.Utils;

import java.util.ArrayList;

/**
 * Base for device selector screens: shows at most one error dialog at a time and holds static
 * runtime permission helpers. It is its own listener for the error dialog's OK button, which only
 * dismisses.
 */
public abstract class DeviceSelectorBaseActivity extends AppCompatActivity implements DialogInterface.OnClickListener{

    private AlertDialog vErrorDialog;

    /**
     * Activity.isDestroyed() exists only from API 17, so older devices always report false here
     * and callers go on as if the activity were alive.
     */
    public boolean isDestroyedCompat() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            return this.isDestroyed();

        return false;
    }

    /**
     * A toast may be asked for from a worker thread, so off the UI thread the call is posted with
     * runOnUiThread.
     */
    public void showToast(final int resId) {
        if(Utils.isUiThread())
            Toast.makeText(getApplicationContext(), resId, Toast.LENGTH_LONG).show();
        else{
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), resId, Toast.LENGTH_LONG).show();
                }
            });
        }

    }

    private AlertDialog getErrorDialog(@NonNull final Throwable e){
        return this.getErrorDialog(this, e, this);
    }

    private AlertDialog getErrorDialog(@NonNull final CharSequence error){
        return this.getErrorDialog(this, error, this);
    }

    /**
     * The owner activity is set so the dialog is tied to the activity that shows it.
     */
    private AlertDialog getErrorDialog(@NonNull Activity activity,
                                       @NonNull Throwable error,
                                       @Nullable DialogInterface.OnClickListener buttonClickListener){

        AlertDialog errDialog = getErrorDialogBuilder(activity, error, buttonClickListener).create();
        errDialog.setOwnerActivity(activity);
        return errDialog;
    }

    private AlertDialog getErrorDialog(@NonNull Activity activity,
                                       @NonNull CharSequence error,
                                       @Nullable DialogInterface.OnClickListener buttonClickListener){

        AlertDialog errDialog = getErrorDialogBuilder(activity, error, buttonClickListener).create();
        errDialog.setOwnerActivity(activity);
        return errDialog;
    }

    private AlertDialog.Builder getErrorDialogBuilder(@NonNull Activity activity,
                                                      @NonNull Throwable error,
                                                      @Nullable DialogInterface.OnClickListener buttonClickListener){

        String errorMessage = Utils.getThrowableMessage(error);
        String stackTrace = Utils.getThrowableStackTrace(error);
        AlertDialog.Builder builder;
        // The two-argument Builder constructor with a theme id exists only above API 14, so older
        // devices get the default theme.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
            builder = new AlertDialog.Builder(this);
        }
        else{
            builder = new AlertDialog.Builder(this, 5);
        }

        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(R.string.error);
        builder.setMessage(errorMessage);
        // With no listener given, OK only dismisses the dialog, so the positive button always
        // closes it.
        builder.setPositiveButton("OK", buttonClickListener == null ? new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        } : buttonClickListener);

        // The stack trace is taken from the throwable and handed to the bug report listener. The
        // CharSequence overload has no throwable, so it passes null.
        builder.setNeutralButton(R.string.send_bug_report, new SendBugReportListener(activity, null, stackTrace));
        return builder;
    }

    private AlertDialog.Builder getErrorDialogBuilder(@NonNull Activity activity,
                                                      CharSequence error,
                                                      @Nullable DialogInterface.OnClickListener buttonClickListener){
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
            builder = new AlertDialog.Builder(this);
        }
        else{
            builder = new AlertDialog.Builder(this, 5);
        }

        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(R.string.error);

        builder.setMessage(error);
        builder.setPositiveButton("OK", buttonClickListener == null ? new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        } : buttonClickListener);

        builder.setNeutralButton(R.string.send_bug_report, new SendBugReportListener(activity, null, null));

        return builder;
    }

    /**
     * Shows the throwable in an error dialog. Nothing is shown once the activity is destroyed, and
     * a second error is dropped while one dialog is still showing.
     */
    public void handleError(@NonNull final Throwable t){
        t.printStackTrace();

        if(isDestroyedCompat()){
            Utils.DebugLog("XoneAndroidFramework", "An exception has happened while the activity was being destroyed");
            return;
        }

        // The check runs on the calling thread before posting, so two errors posted close together
        // from worker threads can each pass it before either dialog is shown.
        if (vErrorDialog != null && vErrorDialog.isShowing()) {
            return;
        }

        if(Utils.isUiThread()){
            vErrorDialog = this.getErrorDialog(t);
            vErrorDialog.show();
        }else{
            DeviceSelectorBaseActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The activity may be destroyed between posting and running, so the check is
                    // repeated on the UI thread.
                    if (isDestroyedCompat()){
                        Utils.DebugLog("XoneAndroidFramework", "An exception has happened while the activity was being destroyed");
                        return;
                    }
                    vErrorDialog = DeviceSelectorBaseActivity.this.getErrorDialog(t);
                    vErrorDialog.show();
                }
            });
        }
    }

    /**
     * Same as handleError(Throwable), but the given listener handles the OK button, and the stack
     * trace is not printed.
     */
    public void handleError(final Throwable t, final DialogInterface.OnClickListener buttonClickListener ){
        if(isDestroyedCompat()){
            Utils.DebugLog("XoneAndroidFramework", "An exception has happened while the activity was being destroyed");
            return;
        }

        if (vErrorDialog != null && vErrorDialog.isShowing())
            return;

        if(Utils.isUiThread()){
            vErrorDialog = this.getErrorDialog(this, t, buttonClickListener);
            vErrorDialog.show();
        }else{
            DeviceSelectorBaseActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isDestroyedCompat()){
                        Utils.DebugLog("XoneAndroidFramework","An exception has happened while the activity was being destroyed");
                        return;
                    }
                    vErrorDialog = getErrorDialog(DeviceSelectorBaseActivity.this, t, buttonClickListener);
                    vErrorDialog.show();
                }
            });
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (dialog != null){
            dialog.dismiss();
        }
    }

    /**
     * Indicates whether the runtime permission check should NOT be done by the software.
     * @param context Context used to read the target SDK version
     * @return true if the device or the target SDK version is below 23, false otherwise
     */
    public static boolean isRuntimePermissionCheckNotNeeded(@NonNull Context context){
        // Below Android 6.0 permissions are granted at install time, and apps targeting below 23
        // keep the install-time model even on newer devices.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true; //OK, always granted

        return getTargetSdkVersion(context) < Build.VERSION_CODES.M;
    }


    /**
     * Checks if a permission is granted.
     * Targeting old APIs where run-time permissions don't exist is also handled here.
     * @param context Context to check permissions
     * @param permission Permission to check
     * @return true if the permission is granted, false if not.
     */
    @SuppressWarnings("unused")
    public static boolean isPermissionGrantedFullCheck(Context context, String permission){
        if (isRuntimePermissionCheckNotNeeded(context))
            return true; //OK, always granted

        // Only android >= 6.0 with target SDK >= 23 get here
        return isPermissionGranted(context, permission);
    }

    /**
     * Returns 7 whenever the context, the application context or its ApplicationInfo is missing.
     * Since 7 is below 23, callers then skip runtime permission checks.
     */
    public static int getTargetSdkVersion(@NonNull Context context){
        if (context == null) {
            com.pelvera.android.utils.Utils.DebugLog("XoneAndroidFramework", "Error in Utils.getTargetSdkVersion(Context context), null context parameter passed. Returning default targetSdkVersion 7 (Android 2.1).");
            return 7;
        }

        Context appContext = context.getApplicationContext();
        if (appContext == null){
            com.pelvera.android.utils.Utils.DebugLog("XoneAndroidFramework", "Error in Utils.getTargetSdkVersion(Context context), cannot obtain application context. Returning default targetSdkVersion 7 (Android 2.1).");
            return 7;
        }

        ApplicationInfo appInfo = appContext.getApplicationInfo();
        if (appInfo == null){
            com.pelvera.android.utils.Utils.DebugLog("XoneAndroidFramework", "Error in Utils.getTargetSdkVersion(Context context), cannot obtain application info. Returning default targetSdkVersion 7 (Android 2.1).");
            return 7;
        }

        return appInfo.targetSdkVersion;
    }

    /**
     * Checks if a permission is granted.
     * @param context Context to check permissions
     * @param permission Permission to check
     * @return true if the permission is granted or unknown on this device, false if not.
     */
    public static boolean isPermissionGranted(Context context, String permission){
        PackageManager manager = context.getPackageManager();

        //Does this device know the permission at all?
        try {
            // Only the NameNotFoundException matters here. A permission this device does not
            // define cannot be requested, so it counts as granted and does not block callers.
            manager.getPermissionInfo(permission, 0);
        } catch (PackageManager.NameNotFoundException e) {
            com.pelvera.android.utils.Utils.DebugLog("XoneAndroidFramework", "Permission " + permission + " not found on this device, ignoring it");
            return true; //Unknown permissions are treated as granted
        }

        int getPermissionResult = ContextCompat.checkSelfPermission(context, permission);
        if (getPermissionResult == PackageManager.PERMISSION_GRANTED)
            return true;

        // This permission on release "6.0" is reported as granted even when checkSelfPermission
        // denies it. The match is exact, so "6.0.1" is not included.
        if ((permission.equals("android.permission.CHANGE_NETWORK_STATE")) && (android.os.Build.VERSION.RELEASE.equals("6.0")))
            return true;

        //If it reached here, it is not granted.
        com.pelvera.android.utils.Utils.DebugLog("XoneAndroidFramework", "Permission not granted yet: " + permission);
        return false;
    }

    /**
     * Verifies if all the passed permissions are still granted
     * @param context Context to check permissions
     * @param permissions Permissions to check
     * @return true if ALL permissions are granted, false if at least one is not granted.
     */
    public static boolean arePermissionsGrantedFullCheck(@NonNull Context context, @NonNull String...permissions){
        // A null or empty list means nothing to ask for, so it counts as all granted.
        if (permissions == null)
            return true; //no permission

        if (permissions.length <= 0)
            return true; //no permission

        if (isRuntimePermissionCheckNotNeeded(context))
            return true;

        // Stops at the first permission that is not granted.
        for(String permission: permissions){
            if (!isPermissionGranted(context, permission))
                return false;
        }

        return true;
    }

    /**
     * Returns the requested "android.permission." permissions that are not granted yet, skipping ignored
     * and system ones, and marks the ones the user has denied permanently.
     * @param activity Activity asking for the permissions
     * @param request Request holding the permissions to check
     * @return list with the status of each permission not granted
     */
    @NonNull
    public static ArrayList<PermissionStatus> getAllNotGrantedNonSystemPermissions(Activity activity, PermissionsRequestTask request){
        // Below API 23 nothing can be requested at runtime, so the list is always empty and never
        // null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            return new ArrayList<>(); //empty list
        }

        ArrayList<PermissionStatus> itemStatusList = new ArrayList<>();
        String[] requestedPermissions = request.getRequestedPermissions();
        PackageManager packageManager = activity.getPackageManager();

        // Empty names are skipped. Only permissions that are not granted are considered, and some
        // of those are left out because they are never reported.
        for(String permission: requestedPermissions){
            if (TextUtils.isEmpty(permission))
                continue; //invalid

            if (!isPermissionGranted(activity, permission)) {
                //Permissions that are never reported
                if (permission.startsWith("android.permission.sec.MDM_"))
                    continue;

                if (permission.compareTo("android.permission.INTERACT_ACROSS_USERS") == 0)
                    continue;

                if (permission.compareTo("android.permission.WRITE_OWNER_DATA") == 0)
                    continue;

                if (permission.compareTo("android.permission.READ_OWNER_DATA") == 0)
                    continue;

                // SYSTEM_ALERT_WINDOW and WRITE_SETTINGS are left out here. Permissions unknown on
                // this device are skipped too.
                if (permission.startsWith("android.permission.")){
                    if (permission.compareTo("android.permission.SYSTEM_ALERT_WINDOW") == 0)
                        continue;

                    if (permission.compareTo("android.permission.WRITE_SETTINGS") == 0)
                        continue;

                    try {
                        PermissionInfo info = packageManager.getPermissionInfo(permission, 0);
                        // Protection level 18 is matched exactly, so a level carrying any other
                        // flag bits is still reported.
                        if (info.protectionLevel == 18)
                            continue; //Signature or system permission, skip it
                    } catch (PackageManager.NameNotFoundException e) {
                        com.pelvera.android.utils.Utils.DebugLog("XoneAndroidFramework", "Permission " + permission + " not found on this device, ignoring it");
                        continue;
                    }
                } else {
                    continue; //Only "android.permission." permissions are reported
                }

                boolean isForever = false;

                // shouldShowRequestPermissionRationale returns false both before the first request
                // and after a permanent denial. A stored flag tells these apart: the first time is
                // recorded and never counts as permanent. Later, a false rationale means the user
                // denied it for good.
                if (isFirstTimeAskingPermission(activity, permission)) {
                    DeviceSelectorBaseActivity.setIsNotFirstTimeAskingPermission(activity, permission);
                    isForever = false;
                } else if (!DeviceSelectorBaseActivity.mustShowRequestPermissionRationale(activity, permission)) {
                    isForever = true;
                }

                PermissionStatus status = new PermissionStatus();
                status.setPermissionName(permission);
                status.setUserHasDeniedPermissionPermanently(isForever);
                itemStatusList.add(status);
            }
        }

        return itemStatusList;
    }

    /**
     * Records under the permission name, in the "permissions" preferences, that it has been asked
     * once. apply() writes asynchronously.
     */
    @TargetApi(9)
    private static void setIsNotFirstTimeAskingPermission(Context context, String permission){
        SharedPreferences sharedPreference = context.getApplicationContext().getSharedPreferences("permissions", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreference.edit();
        editor.putBoolean(permission,false);
        editor.apply();
    }

    /**
     * A permission with no stored entry counts as first time asking.
     */
    private static boolean isFirstTimeAskingPermission(Context context, String permission){
        SharedPreferences sharedPreference = context.getApplicationContext().getSharedPreferences("permissions", Context.MODE_PRIVATE);
        return sharedPreference.getBoolean(permission, true);
    }

    /**
     * Checks whether the rationale for a permission should be shown to the user.
     * @param activity Activity asking for the permission
     * @param permission Permission name in Manifest
     * @return true if the rationale should be shown
     */
    public static boolean mustShowRequestPermissionRationale(Activity activity, String permission){
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    /**
     * Ask Marshmallow and above for needed permissions
     * @param activity Activity asking for permission
     * @param request Request holding the permissions and the request code
     */
    public static void askPermissions(@NonNull Activity activity, @NonNull PermissionsRequestTask request){
        // Fails early with a clear message instead of a later null dereference.
        if (request == null)
            throw new NullPointerException("Empty permissions request");

        String[] permissions = request.getRequestedPermissions();
        int requestID = request.getRequestCode();
        // The result comes back through the activity's onRequestPermissionsResult with this
        // request code.
        ActivityCompat.requestPermissions(activity, permissions, requestID);
    }

}
